package com.pelravex.utils;

import java.util.Calendar;
import java.util.Date;

public class BankUtils {
	public static final int NOT_VALID = 0;
	public static final int VISA = 1;
	public static final int AMEX = 2;
	public static final int MASTER = 3;
	public static final int DISCOVER = 4;
	public static final int JCB = 5;
	public static final int ENROUTE = 6;

	/**
	 * Returns one of the type constants above, or 0 when the input is null, shorter than 10
	 * characters, has no matching prefix and length, holds a non-digit, or fails the Luhn check.
	 */
	public static int getCCType(String ccnumber) {

		int type = NOT_VALID;

		//	Check if the number is at least with length 10; necessary to review card
		if(ccnumber != null && ccnumber.length() >= 10 ){
			String first = ccnumber.substring(0,1);
			String secnd = ccnumber.substring(1,2);
			String four = ccnumber.substring(0,4);
			int length = ccnumber.length();
			// The prefix tests run in this order and the first match wins. Any 16-digit number
			// starting with "3" becomes JCB before the AMEX test, so AMEX only ever matches
			// 15-digit "37" numbers.
			if ((first.equals("3") && length == 16) || ((four.equals("2131") || four.equals("1800")) && length == 15)) {
				type = JCB;
			} else if (first.equals("3") && secnd.equals("7") && length == 15) {
				type = AMEX;
			} else if (first.equals("4") && (length == 13 || length == 16)) {
				type = VISA;
			} else if (first.equals("5") && secnd.compareTo("0") > 0 && secnd.compareTo("6") < 0 && length == 16) {
				type = MASTER;
			} else if (four.equals("6011") && length == 16) {
				type = DISCOVER;
			} else if (four.equals("2014") && length == 15) {
				// en Route
				return ENROUTE;
			} else {
				//	If doesn't match, return not valid
				return NOT_VALID;
			}

			//	Luhn check: split the number into digits
			int[] ints = new int[length];
			int i = 0;
			// A non-digit character makes parseInt throw, so the card is reported as NOT_VALID (0)
			// and the Luhn sum never runs.
			try {
				for (i = 0; i < length; i++)
					ints[i] = Integer.parseInt(ccnumber.substring(i, i + 1));
			} catch (Exception e) {
				return NOT_VALID;
			}
			// Starting at length - 2 keeps the rightmost digit undoubled, so doubling follows the
			// parity from the right for both odd and even lengths.
			for (i = length - 2; i >= 0; i = i - 2) {
				ints[i] = ints[i] * 2;
				if (ints[i] > 9) {
					ints[i] = ints[i] - 9;
				}
			}
			int sum = 0;
			for (i = 0; i < length; i++) {
				sum = sum + ints[i];
			}
			// verify credit card
			if ((sum % 10) == 0)
				return type;
		}

		return NOT_VALID;
	} //getCCType

	/**
	 * Check that the expiry date is not before today's month
	 * @param expmonth (1 to 12) 
	 * @param expyear
	 * @return True if the card has not expired
	 */
	public static boolean checkCCExpiry(int expmonth, int expyear) {
		return checkCCExpiry(expmonth, expyear, 0);
	} //checkCCExpiry
	
	/**
	 * Check that the expiry date is not before the month of today's date + offset days
	 * @param expmonth (1 to 12)
	 * @param expyear
	 * @param offsetDays
	 * @return True if the card has not expired at that date
	 */
	public static boolean checkCCExpiry(int expmonth, int expyear, int offsetDays) {
		//	Verify date with days offset
		return checkCCExpiry(expmonth, expyear, DateTimeUtils.addDaysToDate(new Date(), offsetDays));
	} //checkCCExpiry
	
	/**
	 * Check that the expiry date is not before the month of the date received
	 * @param expmonth (1 to 12)
	 * @param expyear
	 * @param dateLimit
	 * @return True if the card has not expired at that date
	 */
	public static boolean checkCCExpiry(int expmonth, int expyear, Date dateLimit) {
		//	Localized calendar
		Calendar cal = Calendar.getInstance();
		//	Check if received date is OK
		cal.setTime(dateLimit);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;

		if (year > expyear || (year == expyear && month > expmonth))
			return (false);
		else
			return (true);

	} //checkCCExpiry
	
	/**
	 * Returns the control digits using as input a couple of values
	 * @param entityOffice First value
	 * @param accountNumber Second value
	 * @return Control digits
	 */
	public static int getControlDigits (String entityOffice, String accountNumber){
		int position;
		int multipledBy;
		final int OFFICE_LENGTH = 8;
		final int ACCOUNT_LENGTH = 10;
		int[] multipliers = {1,2,4,8,5,10,9,7,3,6};
		int digit1 = 0;
		int digit2 = 0;
		int temp;
		int num;
		int residue;

		// First digit.
		for (position = 0; position < OFFICE_LENGTH; position++){
			num =  Integer.parseInt(""+entityOffice.charAt(position));
			multipledBy = multipliers[position+2];
			digit1 = digit1+(num*multipledBy);
		}

		residue = digit1 % 11;
		temp = 11 - residue;

		// The result 11 - residue is used unless it is 10 or 11. Then the residue itself is used,
		// so residue 1 gives 1 and residue 0 gives 0, and the digit is always 0 to 9.
		digit1 = (temp < 10) ? temp : residue;

		// Second digit.
		for (position = 0; position < ACCOUNT_LENGTH; position++){
			num =  Integer.parseInt(""+accountNumber.charAt(position));
			multipledBy = multipliers[position];
			digit2 = digit2+(num*multipledBy);
		}

		residue = digit2 % 11;

		temp = 11 - residue;
		digit2 = (temp < 10) ? temp : residue;

		// The two digits are packed as a number, so digits 0 and 7 return 7, not "07". Callers
		// must left-pad the value to two characters.
		temp = digit1*10 + digit2;

		return temp;
	} // getControlDigits

	/**
	 * Validates the control digits and return if they are legal or not
	 * (returns TRUE if control digit includes in accountNumber is equal to the own obtained)
	 * @param accountNumber Accout number
	 * @return True if is correct control digit is obtained
	 */
	public static boolean checkControlDigit(String accountNumber){
		final int ENTITY_LENGTH = 4;
		final int OFFICE_LENGTH = 4;
		final int CONTROL_LENGTH = 2;
		final int ACCOUNT_LENGTH = 10;
		try{
			String entity = accountNumber.substring(0,ENTITY_LENGTH);
			String office = accountNumber.substring(ENTITY_LENGTH,ENTITY_LENGTH+OFFICE_LENGTH);
			String control = accountNumber.substring(	ENTITY_LENGTH+OFFICE_LENGTH,
					ENTITY_LENGTH+OFFICE_LENGTH+CONTROL_LENGTH);
			String account = accountNumber.substring(	ENTITY_LENGTH+OFFICE_LENGTH+CONTROL_LENGTH,
					ENTITY_LENGTH+OFFICE_LENGTH+CONTROL_LENGTH+ACCOUNT_LENGTH);
			String theoreticalDigits = ""+getControlDigits(entity+office,account);
			if (theoreticalDigits.length() == 1) theoreticalDigits = '0'+theoreticalDigits;
			return control.equals(theoreticalDigits);
		} catch (Exception e){
			return false;
		}
	} //checkControlDigit

}
