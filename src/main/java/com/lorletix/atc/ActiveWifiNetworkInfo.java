package com.lorletix.atc;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ActiveWifiNetworkInfo extends GeneratedMessageLite<ActiveWifiNetworkInfo, ActiveWifiNetworkInfo.Builder> implements ActiveWifiNetworkInfoOrBuilder {
    public static final int ACTIVE_TRANSPORT_FIELD_NUMBER = 1;
    private static final ActiveWifiNetworkInfo DEFAULT_INSTANCE = new ActiveWifiNetworkInfo();
    private static volatile Parser<ActiveWifiNetworkInfo> PARSER;
    private int activeTransport_ = 0;

    public enum WifiTransportType implements Internal.EnumLite {
        WIFI_TRANSPORT_TYPE_NONE(0),
        WIFI_TRANSPORT_TYPE_WIFI_AWARE(1),
        WIFI_TRANSPORT_TYPE_SOFT_AP(2),
        WIFI_TRANSPORT_TYPE_STATION_AP(3),
        WIFI_TRANSPORT_TYPE_WIFI_DIRECT(4),
        UNRECOGNIZED(-1);

        public static final int WIFI_TRANSPORT_TYPE_NONE_VALUE = 0;
        public static final int WIFI_TRANSPORT_TYPE_SOFT_AP_VALUE = 2;
        public static final int WIFI_TRANSPORT_TYPE_STATION_AP_VALUE = 3;
        public static final int WIFI_TRANSPORT_TYPE_WIFI_AWARE_VALUE = 1;
        public static final int WIFI_TRANSPORT_TYPE_WIFI_DIRECT_VALUE = 4;
        private static final Internal.EnumLiteMap<WifiTransportType> internalValueMap = new Internal.EnumLiteMap<WifiTransportType>() {
            @Override // com.google.protobuf.Internal.EnumLiteMap
            public WifiTransportType findValueByNumber(int number) {
                return WifiTransportType.forNumber(number);
            }
        };
        private final int value;

        private WifiTransportType(int value) {
            this.value = value;
        }

        @Deprecated
        public static WifiTransportType valueOf(int value) {
            return forNumber(value);
        }

        public static WifiTransportType forNumber(int value) {
            if (value == 0) {
                return WIFI_TRANSPORT_TYPE_NONE;
            }
            if (value == 1) {
                return WIFI_TRANSPORT_TYPE_WIFI_AWARE;
            }
            if (value == 2) {
                return WIFI_TRANSPORT_TYPE_SOFT_AP;
            }
            if (value == 3) {
                return WIFI_TRANSPORT_TYPE_STATION_AP;
            }
            if (value != 4) {
                return null;
            }
            return WIFI_TRANSPORT_TYPE_WIFI_DIRECT;
        }

        public static Internal.EnumLiteMap<WifiTransportType> internalGetValueMap() {
            return internalValueMap;
        }

        public static Internal.EnumVerifier internalGetVerifier() {
            return WifiTransportTypeVerifier.INSTANCE;
        }

        private static final class WifiTransportTypeVerifier implements Internal.EnumVerifier {
            static final Internal.EnumVerifier INSTANCE = new WifiTransportTypeVerifier();

            private WifiTransportTypeVerifier() {
            }

            @Override // com.google.protobuf.Internal.EnumVerifier
            public final boolean isInRange(int number) {
                return WifiTransportType.forNumber(number) != null;
            }
        }

        @Override // com.google.protobuf.Internal.EnumLite
        public final int getNumber() {
            if (this != UNRECOGNIZED) {
                return this.value;
            }
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }
    }

    private ActiveWifiNetworkInfo() {
    }

    @Override // com.lorletix.atc.ActiveWifiNetworkInfoOrBuilder
    public final int getActiveTransportValue() {
        return this.activeTransport_;
    }

    @Override // com.lorletix.atc.ActiveWifiNetworkInfoOrBuilder
    public final WifiTransportType getActiveTransport() {
        WifiTransportType result = WifiTransportType.forNumber(this.activeTransport_);
        if (result == null) {
            return WifiTransportType.UNRECOGNIZED;
        }
        return result;
    }

    private void setActiveTransportValue(int value) {
        this.activeTransport_ = value;
    }

    private void setActiveTransport(WifiTransportType value) {
        this.activeTransport_ = value.getNumber();
    }

    private void clearActiveTransport() {
        this.activeTransport_ = 0;
    }

    public static ActiveWifiNetworkInfo parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ActiveWifiNetworkInfo parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ActiveWifiNetworkInfo parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ActiveWifiNetworkInfo parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ActiveWifiNetworkInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ActiveWifiNetworkInfo parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ActiveWifiNetworkInfo parseFrom(InputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ActiveWifiNetworkInfo parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ActiveWifiNetworkInfo parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ActiveWifiNetworkInfo parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ActiveWifiNetworkInfo parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ActiveWifiNetworkInfo parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ActiveWifiNetworkInfo prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<ActiveWifiNetworkInfo, Builder> implements ActiveWifiNetworkInfoOrBuilder {
        private Builder() {
            super(ActiveWifiNetworkInfo.DEFAULT_INSTANCE);
        }

        @Override // com.lorletix.atc.ActiveWifiNetworkInfoOrBuilder
        public final int getActiveTransportValue() {
            return this.instance.getActiveTransportValue();
        }

        public final Builder setActiveTransportValue(int value) {
            copyOnWrite();
            this.instance.setActiveTransportValue(value);
            return this;
        }

        @Override // com.lorletix.atc.ActiveWifiNetworkInfoOrBuilder
        public final WifiTransportType getActiveTransport() {
            return this.instance.getActiveTransport();
        }

        public final Builder setActiveTransport(WifiTransportType value) {
            copyOnWrite();
            this.instance.setActiveTransport(value);
            return this;
        }

        public final Builder clearActiveTransport() {
            copyOnWrite();
            this.instance.clearActiveTransport();
            return this;
        }
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ActiveWifiNetworkInfo();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO: {
                // Field names and the encoded schema used by the lite runtime.
                Object[] objects = {"activeTransport_"};
                return newMessageInfo(DEFAULT_INSTANCE, "\0\u0001\0\0\u0001\u0001\u0001\0\0\0\u0001\f", objects);
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<ActiveWifiNetworkInfo> parser = PARSER;
                if (parser == null) {
                    synchronized (ActiveWifiNetworkInfo.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(ActiveWifiNetworkInfo.class, DEFAULT_INSTANCE);
    }

    public static ActiveWifiNetworkInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<ActiveWifiNetworkInfo> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
