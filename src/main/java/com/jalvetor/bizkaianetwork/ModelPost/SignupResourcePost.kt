/*
 * Pairs nullable lists of needs and interests in one mutable data class.
 */
package com.jalvetor.bizkaianetwork.ModelPost

import com.jalvetor.bizkaianetwork.Model.Interest
import com.jalvetor.bizkaianetwork.Model.Need

data class SignupResourcePost  (
     var needs: ArrayList<Need>?,
     var interests: ArrayList<Interest>?
        )
