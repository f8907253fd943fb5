package app.service

import app.device.model.CacheEvent
import kotlinx.coroutines.flow.MutableSharedFlow

/** Where a receiver session posts its link and sync events: MainService's statusFlow. */
typealias ServiceHost = MutableSharedFlow<CacheEvent>
