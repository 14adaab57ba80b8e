package com.meldelix.sdk.net.jni;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric turns the native methods of the classes it instruments into no-ops;
 * the bridge's classes are left as written so that their native methods reach the
 * library that the native host loads.
 */
public class NativeHostRunner extends RobolectricTestRunner {

    public NativeHostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from Robolectric's own configuration for the method and adds only the two bridge
        // classes to the classes it leaves uninstrumented.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentClass(ZNetClient.class.getName())
                .doNotInstrumentClass(ZNetResponseListener.class.getName())
                .build();
    }
}
