/*
 * Pairs a project type's id and title, with single and list wrappers.
 */
package com.jalvetor.bizkaianetwork.Model

data class ProjectType(var id: String?,
                       var title: String?) {
    class RootObject(var data: ProjectType)
    class RootArray(var data: ArrayList<ProjectType>)
}
