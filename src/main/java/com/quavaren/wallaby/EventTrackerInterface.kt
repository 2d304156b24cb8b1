package com.quavaren.wallaby

/**
 * What an activity that hosts the app's screens must be. FormToEmailFragment tracks no events
 * yet, so there is nothing to implement.
 */
interface EventTrackerInterface
