package com.meta.media.stream.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ViewerStatEvent extends GeneratedMessageLite<ViewerStatEvent, ViewerStatEvent.Builder> implements ViewerStatEventOrBuilder {
  private static final ViewerStatEvent DEFAULT_INSTANCE = new ViewerStatEvent();
  public static final int NUM_VIEWERS_FIELD_NUMBER = 1;
  private static volatile Parser<ViewerStatEvent> PARSER;
  private int numViewers_;

  static {
    GeneratedMessageLite.registerDefaultInstance(ViewerStatEvent.class, DEFAULT_INSTANCE);
  }

  private ViewerStatEvent() {
  }

  public static ViewerStatEvent getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.createBuilder();
  }

  public static Builder newBuilder(ViewerStatEvent viewerStatEvent) {
    return DEFAULT_INSTANCE.createBuilder(viewerStatEvent);
  }

  public static ViewerStatEvent parseDelimitedFrom(InputStream inputStream) throws InvalidProtocolBufferException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
  }

  public static ViewerStatEvent parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
  }

  public static ViewerStatEvent parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
  }

  public static ViewerStatEvent parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
  }

  public static ViewerStatEvent parseFrom(CodedInputStream codedInputStream) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
  }

  public static ViewerStatEvent parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
  }

  public static ViewerStatEvent parseFrom(InputStream inputStream) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
  }

  public static ViewerStatEvent parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
  }

  public static ViewerStatEvent parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
  }

  public static ViewerStatEvent parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
  }

  public static ViewerStatEvent parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
  }

  public static ViewerStatEvent parseFrom(byte[] bytes, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, extensionRegistryLite);
  }

  public static Parser<ViewerStatEvent> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  private void clearNumViewers() {
    this.numViewers_ = 0;
  }

  private void setNumViewers(int numViewers) {
    this.numViewers_ = numViewers;
  }

  @Override
  protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object obj, Object obj2) {
    switch (methodToInvoke) {
      case BUILD_MESSAGE_INFO:
        return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u000b", new Object[]{"numViewers_"});
      case NEW_MUTABLE_INSTANCE:
        return new ViewerStatEvent();
      case NEW_BUILDER:
        return new Builder();
      case GET_DEFAULT_INSTANCE:
        return DEFAULT_INSTANCE;
      case GET_MEMOIZED_IS_INITIALIZED:
        return Byte.valueOf((byte) 1);
      case SET_MEMOIZED_IS_INITIALIZED:
        return null;
      case GET_PARSER:
        Parser<ViewerStatEvent> parser = PARSER;
        if (parser == null) {
          synchronized (ViewerStatEvent.class) {
            parser = PARSER;
            if (parser == null) {
              parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
      default:
        throw new UnsupportedOperationException();
    }
  }

  public final int getNumViewers() {
    return this.numViewers_;
  }

  public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<ViewerStatEvent, Builder> implements ViewerStatEventOrBuilder {
    public final Builder clearNumViewers() {
      copyOnWrite();
      ((ViewerStatEvent) this.instance).clearNumViewers();
      return this;
    }

    public final int getNumViewers() {
      return ((ViewerStatEvent) this.instance).getNumViewers();
    }

    public final Builder setNumViewers(int numViewers) {
      copyOnWrite();
      ((ViewerStatEvent) this.instance).setNumViewers(numViewers);
      return this;
    }

    private Builder() {
      super(ViewerStatEvent.DEFAULT_INSTANCE);
    }
  }
}
