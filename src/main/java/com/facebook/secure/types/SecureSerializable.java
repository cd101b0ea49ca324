package com.facebook.secure.types;

import java.io.Serializable;

/**
 * A marker interface for serializable types used by the secure components.
 */
public interface SecureSerializable extends Serializable {}
