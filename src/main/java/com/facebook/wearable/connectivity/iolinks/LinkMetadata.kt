/*
 * Describes a link's transport kind and its optional transmit and receive stream UUIDs, leaving
 * the streams out.
 */
package com.facebook.wearable.connectivity.iolinks

import com.facebook.wearable.connectivity.iolinks.api.TransportType
import java.util.UUID

/** What a link is and which stream ids it carries, without its streams. */
abstract class LinkMetadata {
    abstract val txId: UUID?
    abstract val rxId: UUID?
    abstract val transportType: TransportType
}
