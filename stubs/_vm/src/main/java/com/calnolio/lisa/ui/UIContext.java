// Stand-in: the application's UI context.
package com.calnolio.lisa.ui;

public class UIContext {
}
