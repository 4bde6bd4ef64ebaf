package com.galvilio.strangers.events;

/**
 * EventBus event posted once the server's filter rules have been parsed again.
 */
public final class FiltersUpdatedEvent {
}
