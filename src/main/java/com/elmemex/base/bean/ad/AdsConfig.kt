/*
 * Declares an empty class with no fields or methods.
 */
package com.elmemex.base.bean.ad

class AdsConfig
