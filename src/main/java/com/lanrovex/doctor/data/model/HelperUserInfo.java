/*
 * Declares an empty class with no fields or methods.
 */
package com.lanrovex.doctor.data.model;

public class HelperUserInfo {
}
