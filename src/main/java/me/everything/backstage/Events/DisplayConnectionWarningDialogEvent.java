package me.everything.backstage.Events;

/**
 * An event notifying about a need to display connection warning dialog
 */
public class DisplayConnectionWarningDialogEvent {
}
