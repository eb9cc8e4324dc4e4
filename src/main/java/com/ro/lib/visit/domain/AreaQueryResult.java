package com.ro.lib.visit.domain;

import com.ro.lib.outlet.entity.AreaEntity;

import lombok.Data;

import org.joda.time.LocalDateTime;

/** One area's answer: its status, the nearest free slots before and after, and why it refused. */
@Data
public class AreaQueryResult {

    private final long areaId;
    private final AreaQueryResultStatus status;
    private final LocalDateTime previous;
    private final LocalDateTime next;
    private final AreaEntity area;
    private String message;
}
