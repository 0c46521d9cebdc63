/*
 * Callbacks for a tapped number and the left and right auxiliary buttons.
 */
package brivefen.numberkeyboard

interface NumberKeyboardListener {

    fun onNumberClicked(number: Int)

    fun onLeftAuxButtonClicked()

    fun onRightAuxButtonClicked()
}
