/*
 * Turns a UI's bindings into an encrypted string the client carries, and back again. Writing
 * serializes the bindings, compresses them when the SailConfiguration setting is on, prefixes the
 * source's encryption salt, and encrypts with the bindings key. Reading reverses those steps and
 * rejects plaintext that does not start with the salt. All of these helpers share one lazily
 * created cryptographer. Both serializer interfaces are implemented: the contracts one reads state
 * for the bound source, and undo-redo calls are refused.
 */
package com.torneno.sail;

import com.torneno.cache.sail.SailConfiguration;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.crypto.Cryptographer;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.common.io.Compression;
import com.torneno.common.monitoring.SailXrayLoggingData;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tempo.util.FeatureContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

public abstract class AbstractUiState implements UiStateSerializer, com.torneno.sail.contracts.UiStateSerializer {
  /**
   * Static and shared by every instance; it stays null until getCryptographer first runs.
   */
  private static Cryptographer cryptographer = null;

  /**
   * The source whose state the contracts interface reads; null for the shared instances, which are
   * handed the source on every call.
   */
  private final UiSource boundUiSource;

  protected AbstractUiState() {
	this(null);
  }

  protected AbstractUiState(UiSource boundUiSource) {
	this.boundUiSource = boundUiSource;
  }

  /**
   * Read from configuration on every call, so writing and reading a state only match if the
   * setting is the same at both times.
   */
  protected static final boolean isCompressStateEnabled() {
	return ConfigurationFactory.getConfiguration(SailConfiguration.class).isCompressedSerialization();
  }

  static final AppianBindings toDecryptedBindings(UiSource uiSource, String encryptedBindings) {
	return toDecryptedBindings(uiSource.getEncryptionSalt(), encryptedBindings);
  }

  @VisibleForTesting
  protected static final AppianBindings toDecryptedBindings(String encryptionSalt, String encryptedBindings) {
	// beginMethod is paired with endMethod in the finally block, so the feature context stays
	// balanced even when decryption or deserialization throws.
	FeatureContext.beginMethod(AbstractUiState.class, "toDecryptedBindings", encryptionSalt);
	try {
	  return deserializeAppianBindings(decryptString(encryptionSalt, encryptedBindings));
	} finally {
	  FeatureContext.endMethod();
	}
  }

  /**
   * Decrypts the given {@code encryptedContext} and strips the encryption salt it must start with.
   */
  static final String decryptString(String encryptionSalt, String encryptedContext) {
	// A null or empty context is returned unchanged and never reaches the cryptographer.
	if (Strings.isNullOrEmpty(encryptedContext)) {
	  return encryptedContext;
	}

	String result;
	try {
	  // Any decryption failure, whatever its type, is rethrown as a cannot-interpret-context
	  // error.
	  result = getCryptographer().decrypt(encryptedContext, false);
	} catch (Exception e) {
	  throw new AppianRuntimeException(e, ErrorCode.UI_SERVICE_CANNOT_INTERPRET_CONTEXT, "Decryption");
	}
	// The salt check ties a context to the source that made it. For example, with salt "s1" a
	// plaintext of "s1{...}" yields "{...}", while "s2{...}" is rejected as invalid.
	if (result.startsWith(encryptionSalt)) {
	  return result.substring(encryptionSalt.length());
	} else {
	  //context coming in from an external source was not created by us
	  throw new AppianRuntimeException(ErrorCode.UI_SERVICE_CANNOT_INTERPRET_CONTEXT, "Invalid Context");
	}
  }

  /**
   * Encrypts the given {@code decryptedContext} after prefixing it with the encryption salt.
   */
  static final String encryptString(String encryptionSalt, String decryptedContext) {
	try {
	  // Adds the same salt prefix that decryptString strips and checks.
	  return getCryptographer().encrypt(encryptionSalt + decryptedContext, false);
	} catch (Exception e) {
	  throw new AppianRuntimeException(e, ErrorCode.UI_SERVICE_CANNOT_CREATE_CONTEXT, "Encryption");
	}
  }

  private static Cryptographer getCryptographer() {
	// Created on first use from the key store bean, using the BINDINGS key alias.
	if (cryptographer == null) {
	  KeyStoreConfig config = ApplicationContextHolder.getBean(KeyStoreConfig.class);
	  cryptographer = config.getCryptographer(Cryptographer.KeyAlias.BINDINGS);
	}
	return cryptographer;
  }

  static final String encryptBindingsAsString(UiSource uiSource, AppianBindings bindings) {
	FeatureContext.beginMethod(AbstractUiState.class, "encryptBindingsAsString", uiSource.getEncryptionSalt());
	try {
	  String serializedBindings = serializeAppianBindings(bindings);
	  // The stopwatch starts after serialization, so the time reported covers encryption only.
	  // Compression is timed separately in serializeAppianBindings.
	  Stopwatch stopwatch = new Stopwatch();
	  String encryptedBindings = encryptString(uiSource.getEncryptionSalt(), serializedBindings);
	  SailXrayLoggingData.notifyStateEncrypted(stopwatch.stopGetTimeMs());
	  return encryptedBindings;
	} finally {
	  FeatureContext.endMethod();
	}
  }

  static final AppianBindings deserializeAppianBindings(String serializedBindings) {
	FeatureContext context = FeatureContext.beginMethod(AbstractUiState.class, "deserializeAppianBindings");
	try {
	  // Decompression is skipped when the setting is off, so the text is handed to
	  // AppianBindings.deserialize as stored.
	  String bindings = isCompressStateEnabled() ? Compression.decompress(serializedBindings) : serializedBindings;
	  if (FeatureContext.isLogEnabled()) {
		context.logMessage("Decompressed bindings size(bytes)=" + bindings.length());
	  }
	  return AppianBindings.deserialize(bindings);
	} catch (Exception e) {
	  // Failures from decompression or deserialization are all reported with the same
	  // cannot-interpret-context error and the "Bindings" detail.
	  throw new AppianRuntimeException(e, ErrorCode.UI_SERVICE_CANNOT_INTERPRET_CONTEXT, "Bindings");
	} finally {
	  FeatureContext.endMethod();
	}
  }

  static final String serializeAppianBindings(AppianBindings bindings) {
	FeatureContext context = FeatureContext.beginMethod(AbstractUiState.class, "serializeAppianBindings");
	try {
	  String serializedBindings = null;
	  try {
		serializedBindings = AppianBindings.serializeToString(bindings);
		if (FeatureContext.isLogEnabled()) {
		  context.logMessage("Serialized bindings size(bytes)=" + serializedBindings.length());
		}

		if (isCompressStateEnabled()) {
		  Stopwatch stopwatch = new Stopwatch();
		  serializedBindings = Compression.compress(serializedBindings);
		  SailXrayLoggingData.notifyStateCompressed(stopwatch.stopGetTimeMs());
		  if (FeatureContext.isLogEnabled()) {
			context.logMessage("Compressed bindings size(bytes)=" + serializedBindings.length());
		  }
		}
	  } catch (AppianRuntimeException are) {
		// Errors that already carry an Appian error code pass through unchanged instead of being
		// rewrapped below.
		throw are;
	  } catch (Exception e) {
		throw new AppianRuntimeException(e, ErrorCode.UI_SERVICE_CANNOT_INTERPRET_CONTEXT, "Bindings");
	  }
	  return serializedBindings;
	} finally {
	  FeatureContext.endMethod();
	}
  }

  /**
   * Reads the bound source's state from the context the client sent back.
   */
  @Override
  public AppianBindings retrieveBindings(ContextContainer contextContainer) {
	// Uses the source given at construction, which is null when the no-argument constructor was
	// used.
	return getState(boundUiSource, contextContainer.getContextValue());
  }

  @Override
  public AppianBindings getBindingsFromSerializedState(Object undoRedoResult, String serializedCacheKey, boolean isStatefulRequest) {
	// The message names the concrete subclass, so the refusal shows which state type was asked for
	// undo-redo.
	throw new UnsupportedOperationException("Undo-redo not supported by " + getClass().getSimpleName());
  }

  @Override
  public String initCacheKey() {
	// These states key their storage themselves, so there is no cache key to hand out.
	return null;
  }

  @Override
  public byte[] serializeBindingsForUndoRedo(AppianBindings bindings) {
	throw new UnsupportedOperationException("Undo-redo not supported by " + getClass().getSimpleName());
  }
}
