package com.pelnenix.bearing.client.eventguide.controller;

/** A screen whose orientation lock is set by ScreenLocker. */
public interface IScreenLockable {

    void updateLockState();
}
