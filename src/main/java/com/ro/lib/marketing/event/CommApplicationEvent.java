package com.ro.lib.marketing.event;

/** A communication to send, published as a Spring application event. */
public abstract class CommApplicationEvent {
}
