package org.zaltenia;

import java.io.IOException;

/** Makes the object that a theme's path stands for. */
public interface ThemingFactory<T> {
	T getThemedObject(String themePath) throws IOException;
}
