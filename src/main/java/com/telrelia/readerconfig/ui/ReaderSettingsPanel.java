package com.telrelia.readerconfig.ui;

/**
 * The place for the M250 radio settings (join channels, range, noise floors). No page of this
 * version shows it: those settings are reached through M250Reader alone.
 */
public class ReaderSettingsPanel extends SettingsPanel
{
}
