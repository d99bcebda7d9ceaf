// Stand-in for install4j (not served by any registry): thrown when the user cancels an operation.
package com.install4j.api.context;

public class UserCanceledException extends Exception {
}
