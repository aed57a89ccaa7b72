/*
 * Stand-in for com.stripe.android.view.CardInputWidget of Stripe's Android SDK (com.stripe:payments-core): a card entry
 * row with card number, expiry (MM/YY) and CVC fields. It checks the number (length and Luhn checksum), the expiry (a
 * month from now on) and the CVC (3 or 4 digits), reports validity and completed fields to its listeners, and hands out
 * the card as CardParams once all three are valid. No postal code field is shown.
 */
package com.stripe.android.view

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import com.stripe.android.model.CardParams
import java.util.Calendar

class CardInputWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val cardNumberEditText = EditText(context).apply {
        hint = "Card number"
        inputType = InputType.TYPE_CLASS_NUMBER
    }
    private val expiryDateEditText = EditText(context).apply {
        hint = "MM/YY"
        inputType = InputType.TYPE_CLASS_DATETIME
    }
    private val cvcEditText = EditText(context).apply {
        hint = "CVC"
        inputType = InputType.TYPE_CLASS_NUMBER
    }

    private var cardInputListener: CardInputListener? = null
    private var cardValidCallback: CardValidCallback? = null

    var postalCodeEnabled: Boolean = true
    var postalCodeRequired: Boolean = false

    /**
     * The entered card, or null while any field is incomplete or invalid.
     */
    val cardParams: CardParams?
        get() {
            if (invalidFields().isNotEmpty()) return null
            val expiry = expiry() ?: return null
            return CardParams(digits(cardNumberEditText), expiry.first, expiry.second, digits(cvcEditText))
        }

    init {
        orientation = HORIZONTAL
        addView(cardNumberEditText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f))
        addView(expiryDateEditText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(cvcEditText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        cardNumberEditText.addTextChangedListener(changeWatcher { if (isNumberValid()) cardInputListener?.onCardComplete() })
        expiryDateEditText.addTextChangedListener(changeWatcher { if (expiry() != null) cardInputListener?.onExpirationComplete() })
        cvcEditText.addTextChangedListener(changeWatcher { if (isCvcValid()) cardInputListener?.onCvcComplete() })

        cardNumberEditText.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) cardInputListener?.onFocusChange(CardInputListener.FocusField.CardNumber) }
        expiryDateEditText.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) cardInputListener?.onFocusChange(CardInputListener.FocusField.ExpiryDate) }
        cvcEditText.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) cardInputListener?.onFocusChange(CardInputListener.FocusField.Cvc) }
    }

    fun setCardInputListener(listener: CardInputListener?) {
        cardInputListener = listener
    }

    fun setCardValidCallback(callback: CardValidCallback?) {
        cardValidCallback = callback
        callback?.onInputChanged(invalidFields().isEmpty(), invalidFields())
    }

    fun setCardNumberTextWatcher(cardNumberTextWatcher: TextWatcher?) {
        cardNumberTextWatcher?.let { cardNumberEditText.addTextChangedListener(it) }
    }

    fun setExpiryDateTextWatcher(expiryDateTextWatcher: TextWatcher?) {
        expiryDateTextWatcher?.let { expiryDateEditText.addTextChangedListener(it) }
    }

    fun setCvcNumberTextWatcher(cvcNumberTextWatcher: TextWatcher?) {
        cvcNumberTextWatcher?.let { cvcEditText.addTextChangedListener(it) }
    }

    fun setCardNumber(cardNumber: String?) {
        cardNumberEditText.setText(cardNumber)
    }

    /**
     * The year may be given with two or four digits.
     */
    fun setExpiryDate(month: Int, year: Int) {
        expiryDateEditText.setText(String.format("%02d/%02d", month, year % 100))
    }

    private fun changeWatcher(onChanged: () -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            onChanged()
            val invalid = invalidFields()
            cardValidCallback?.onInputChanged(invalid.isEmpty(), invalid)
        }
    }

    private fun digits(editText: EditText): String = editText.text.toString().filter { it.isDigit() }

    private fun invalidFields(): Set<CardValidCallback.Fields> {
        val invalid = mutableSetOf<CardValidCallback.Fields>()
        if (!isNumberValid()) invalid.add(CardValidCallback.Fields.Number)
        if (expiry() == null) invalid.add(CardValidCallback.Fields.Expiry)
        if (!isCvcValid()) invalid.add(CardValidCallback.Fields.Cvc)
        return invalid
    }

    /**
     * 13 to 19 digits passing the Luhn checksum.
     */
    private fun isNumberValid(): Boolean {
        val number = digits(cardNumberEditText)
        if (number.length !in 13..19) return false
        var sum = 0
        number.reversed().forEachIndexed { index, c ->
            var d = c - '0'
            if (index % 2 == 1) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
        }
        return sum % 10 == 0
    }

    private fun isCvcValid(): Boolean = digits(cvcEditText).length in 3..4

    /**
     * Month and four-digit year of a "MM/YY" entry that is not in the past, or null.
     */
    private fun expiry(): Pair<Int, Int>? {
        val parts = expiryDateEditText.text.toString().split("/")
        if (parts.size != 2) return null
        val month = parts[0].trim().toIntOrNull() ?: return null
        val year = parts[1].trim().toIntOrNull()?.let { if (it < 100) 2000 + it else it } ?: return null
        if (month !in 1..12) return null
        val now = Calendar.getInstance()
        val thisYear = now.get(Calendar.YEAR)
        val thisMonth = now.get(Calendar.MONTH) + 1
        if (year < thisYear || (year == thisYear && month < thisMonth)) return null
        return month to year
    }
}
