/*
 * Read-only view implemented by both ViewerStatEvent and its Builder; it adds no members.
 */
package com.meta.media.stream.proto;

import com.google.protobuf.MessageLiteOrBuilder;

public interface ViewerStatEventOrBuilder extends MessageLiteOrBuilder {
}
