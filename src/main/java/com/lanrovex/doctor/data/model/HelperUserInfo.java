package com.lanrovex.doctor.data.model;

/**
 * Declares no fields or methods.
 */
public class HelperUserInfo {
}
