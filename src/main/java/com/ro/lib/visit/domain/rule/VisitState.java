package com.ro.lib.visit.domain.rule;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** What is booked at one time: the covers present. */
@Data
public class VisitState {

    private final int covers;

    /** The state of several areas together: their covers added up. */
    @EqualsAndHashCode(callSuper = true)
    public static class CompositeState extends VisitState {

        public CompositeState(List<VisitState> states) {
            // Only covers are added up. An empty list gives 0.
            super(states.stream().mapToInt(VisitState::getCovers).sum());
        }
    }
}
