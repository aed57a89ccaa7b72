package com.galvaren.printicularsdk.api.service

import timber.log.Timber

/**
 * The Timber tree the app plants at start-up: every log line, including the HttpLogger
 * exchanges, goes to logcat with the calling class (or the explicit tag) as its tag, long
 * messages split into logcat-sized chunks.
 */
class NetworkLogTree : Timber.DebugTree()
