// Stand-in for the IntelliJ platform (not served by any registry): the component container, which is picocontainer's.
package com.intellij.util.pico;

public class DefaultPicoContainer extends org.picocontainer.defaults.DefaultPicoContainer {
}
