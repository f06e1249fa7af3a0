/*
 * Lists the two USDT transfer directions, each declared with a code string.
 */
package net.soldevel.Type

enum class UsdtTransationType (code:String){
    IN("trans_in"),
    OUT("trans_out")
}
