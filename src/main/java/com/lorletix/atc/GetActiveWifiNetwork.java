/*
 * Defines a protobuf lite message type with no fields, so every instance built here is empty and
 * equal in content to the shared DEFAULT_INSTANCE. Each static parse and builder entry point hands
 * its input to the GeneratedMessageLite runtime with DEFAULT_INSTANCE as the prototype. The
 * runtime then calls back into dynamicMethod to obtain new instances, builders, schema info, the
 * default instance and the parser. The static initializer registers DEFAULT_INSTANCE with the
 * runtime so it can be found by class.
 */
package com.lorletix.atc;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class GetActiveWifiNetwork extends GeneratedMessageLite<GetActiveWifiNetwork, GetActiveWifiNetwork.Builder> implements GetActiveWifiNetworkOrBuilder {
    /**
     * Shared immutable prototype; it is initialized before the static block below registers it,
     * because static initializers run in textual order.
     */
    private static final GetActiveWifiNetwork DEFAULT_INSTANCE = new GetActiveWifiNetwork();
    /**
     * Created lazily in dynamicMethod; volatile so that a thread reading it outside the lock sees
     * a fully constructed parser.
     */
    private static volatile Parser<GetActiveWifiNetwork> PARSER;

    /**
     * Private, so instances come only from DEFAULT_INSTANCE, the runtime's NEW_MUTABLE_INSTANCE
     * request or parsing.
     */
    private GetActiveWifiNetwork() {
    }

    /**
     * Each parseFrom overload passes its input and DEFAULT_INSTANCE to the runtime, which throws
     * InvalidProtocolBufferException when the bytes are not valid protobuf.
     */
    public static GetActiveWifiNetwork parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    /**
     * Same as the overload above, but also passes extensionRegistry through to the runtime.
     */
    public static GetActiveWifiNetwork parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static GetActiveWifiNetwork parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static GetActiveWifiNetwork parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static GetActiveWifiNetwork parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static GetActiveWifiNetwork parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static GetActiveWifiNetwork parseFrom(InputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static GetActiveWifiNetwork parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    /**
     * Reads a length prefix first and then only that many bytes, so several messages can be read
     * in sequence from one stream; it returns null if the stream is already at its end.
     */
    public static GetActiveWifiNetwork parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static GetActiveWifiNetwork parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static GetActiveWifiNetwork parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static GetActiveWifiNetwork parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    /**
     * Starts from the empty default instance, so calling build() straight away gives an empty
     * message.
     */
    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    /**
     * Seeds the builder from prototype instead of from the default instance.
     */
    public static Builder newBuilder(GetActiveWifiNetwork prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Has no setters because the message has no fields; the build and merge operations come from
     * GeneratedMessageLite.Builder.
     */
    public static final class Builder extends GeneratedMessageLite.Builder<GetActiveWifiNetwork, Builder> implements GetActiveWifiNetworkOrBuilder {
        private Builder() {
            super(GetActiveWifiNetwork.DEFAULT_INSTANCE);
        }
    }

    /**
     * Single dispatch point the runtime calls to create instances and builders and to get the
     * schema, default instance, parser and initialization state; arg0 and arg1 are not used here.
     */
    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new GetActiveWifiNetwork();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                // Message without fields.
                return newMessageInfo(DEFAULT_INSTANCE, "\0\0", null);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            // Double-checked locking: the unlocked read avoids taking the lock once PARSER is set,
            // and the second read inside the lock stops two threads from each creating a parser.
            case GET_PARSER: {
                Parser<GetActiveWifiNetwork> parser = PARSER;
                if (parser == null) {
                    synchronized (GetActiveWifiNetwork.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            // Always 1, meaning initialized: with no fields, nothing can be missing.
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            // Nothing is stored, because the answer above never changes.
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            // Any other kind of request is rejected for this type.
            default:
                throw new UnsupportedOperationException();
        }
    }

    static {
        // Registers the prototype so the runtime can look it up by class.
        GeneratedMessageLite.registerDefaultInstance(GetActiveWifiNetwork.class, DEFAULT_INSTANCE);
    }

    public static GetActiveWifiNetwork getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Returns the same parser that the GET_PARSER case hands out, reached through
     * getParserForType.
     */
    public static Parser<GetActiveWifiNetwork> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
