// Stand-in for React Native's WritableNativeMap, a JNI class whose natives can't load on a JVM:
// the same name, built on React Native's own JavaOnlyMap. Compiled with the tests only.
package com.facebook.react.bridge

class WritableNativeMap : JavaOnlyMap()
