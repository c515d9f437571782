// Stand-in for the Facebook SDK's FacebookException: the error a failed login reports (the stand-in
// sign-in does not fail).
package com.facebook;

public class FacebookException extends RuntimeException {
}
