// Stand-in for the RongCloud IM SDK (sea_monster network library): exception type.
package com.sea_monster.exception;

public class BaseException extends Exception {
}
