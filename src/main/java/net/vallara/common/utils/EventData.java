package net.vallara.common.utils;

/**
 * The payload handed with an event of the EventCenter; events of the framework carry none of their own.
 */
public class EventData {
}
