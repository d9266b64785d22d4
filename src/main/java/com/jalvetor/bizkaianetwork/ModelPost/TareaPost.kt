/*
 * Holds task fields in a data class; priority is the only numeric field.
 */
package com.jalvetor.bizkaianetwork.ModelPost

data class TareaPost (
     var title: String?,
     var type: String?,
     var priority: Int?,
     var tasked_to: String?,
     var date: String?)
