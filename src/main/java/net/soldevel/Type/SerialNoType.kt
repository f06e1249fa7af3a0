/*
 * Identifies how a serial number is presented, as text or as a link, from its code string.
 */
package net.soldevel.Type

enum class SerialNoType(val code: String) {

    NULL(""),

    TEXT("Text"),

    LINK("Link");

    companion object{

        @JvmStatic
        fun getInstance(code: String) : SerialNoType{

            // Comparison is exact and case-sensitive, so "text" matches nothing and falls through
            // to NULL.
            for(type in SerialNoType.values()){
                if(code == type.code){
                    return type
                }
            }

            return SerialNoType.NULL

        }

    }
}
