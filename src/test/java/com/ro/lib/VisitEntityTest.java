package com.ro.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VisitEntityTest extends Fixture {

    @Test
    public void contextStarts() {
        assertEquals(2, venue().getAreas().size());
    }
}
