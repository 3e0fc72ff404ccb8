/**
 * The view draws real pixels, which the tests read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package kr.co.mirovex.android;

import org.robolectric.annotation.GraphicsMode;
