/*
 * Holds an exchange account snapshot as immutable data with no behavior: wallet balances, transfer
 * history and a second set of balances. Each part has one field for each of the same four
 * currencies: USDC, ITD, TUSD and USDT.
 */
package com.selvotec.android.Model

data class ExchangeBalanceModel (

	val balance : Balance,
	val history : History,
	val selvotec_balance : SelvotecBalance
){
	/**
	 * Amounts here are Strings, so callers must parse them before doing arithmetic.
	 */
	data class Balance (

		val USDC : strBUSDC,
		val ITD : strBITD,
		val TUSD : strBTUSD,
		val USDT : strBUSDT
	){
		/**
		 * The four nested balance classes have identical fields, but they are distinct types and
		 * cannot be swapped for one another.
		 */
		data class strBUSDC (

			val balance : String,
			val blocked_amount : String,
			val currency_code : String,
			val name : String
		)
		data class strBITD (

			val balance : String,
			val blocked_amount : String,
			val currency_code : String,
			val name : String
		)
		data class strBTUSD (

			val balance : String,
			val blocked_amount : String,
			val currency_code : String,
			val name : String
		)
		data class strBUSDT (

			val balance : String,
			val blocked_amount : String,
			val currency_code : String,
			val name : String
		)
	}
	data class History (

		val USDC : List<transferHistoryList>,
		val ITD : List<transferHistoryList>,
		val TUSD : List<transferHistoryList>,
		val USDT : List<transferHistoryList>
	){
		/**
		 * ref_id is typed Any, so it must be cast before use.
		 */
		data class transferHistoryList (
			val amount : String,
			val created_at : Int,
			val currency_code : String,
			val exchange_currency_code : String,
			val fees : String,
			val id : Int,
			val payment_method : String,
			val ref_id : Any,
			val remarks : String,
			val status : String,
			val transfer_type : String,
			val tx_id : String
		)
	}
	/**
	 * Unlike Balance, these amounts are already Doubles.
	 */
	data class SelvotecBalance (

		val USDC : Double,
		val ITD : Double,
		val TUSD : Double,
		val USDT : Double
	)
}
