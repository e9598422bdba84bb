// Stand-in for React Native's WritableNativeArray, a JNI class whose natives can't load on a JVM:
// the same name, built on React Native's own JavaOnlyArray. Compiled with the tests only.
package com.facebook.react.bridge

class WritableNativeArray : JavaOnlyArray()
