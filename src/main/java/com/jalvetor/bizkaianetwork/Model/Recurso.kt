package com.jalvetor.bizkaianetwork.Model

// Clase Recurso tiene dos posible raiz, RootArray y RootObject
// en RootArray el JSON devuelve array de Recurso bajo data
// en RootObject el JSON devuelve solo un objeto de Recurso bajo data
data class Recurso (
    var id: String?
    , var type_data : ResourceType?
    , var name : String?
    , var description : String?
    , var url : String?
    , var share_url : String?
    , var is_verified : Boolean?
    , var available_attendance : Boolean?
    , var is_user_attendee : Boolean?
    , var is_user_participating_challenge : Boolean?
    , var location : String?
    , var image_url : String?
    , var image_thumb_url : String?
    , var video_url : String?
    , var begins_at : String?
    , var ends_at : String?
    , var user_data : Usuario?
    , var offers : ArrayList<Need>?
    , var needs : ArrayList<Need>?
    , var related_resources : ArrayList<RelatedResource>?
    , var related_projects : ArrayList<RelatedProject>?
    , var created_at : Long?
    , var attendance_url : String?
    , var is_mentor : Boolean
    , var files : ArrayList<File>?
    , var activity_data : Activity?
){
    // clase RootObject tiene data, con solo un objeto Recurso
    class RootObject(var data : Recurso)
    // clase RootArray tiene data, con array de Recurso
    class RootArray(var data : ArrayList<Recurso>)
}
