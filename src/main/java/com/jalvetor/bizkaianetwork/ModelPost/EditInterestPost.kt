/*
 * Wraps a nullable ArrayList of Interest objects as its only property, data.
 */
package com.jalvetor.bizkaianetwork.ModelPost

import com.jalvetor.bizkaianetwork.Model.Interest

import java.util.ArrayList

data class EditInterestPost(
    var data: ArrayList<Interest>?
)
