package es.bralera.signatura.test.core;

import java.util.Map;

public class DynamicQueryResolver {

	/**
	 * replace all the tags:
	 * #{propertyname}
	 * by the substitution property value for this name in variables
	 *
	 * @param expression
	 * @param variables
	 */
	public static String resolveString(String expression, Map variables) {
		// A null expression yields null; variables is only read when a #{ tag closes with }.
		if (expression == null) return null;
		int begin = 0, end = 0, lastEnd = 0;
		
		String tempExp = expression;
		// Searching from lastEnd skips text already substituted, so a value that itself contains
		// #{ is not expanded again.
		while((begin = tempExp.substring(lastEnd).indexOf("#{")) != -1) {
			// An unclosed tag stops the scan and the rest is returned unchanged.
			if ((end = tempExp.substring(lastEnd + begin).indexOf("}")) == -1) break;
			else {
				String exp = tempExp.substring(lastEnd + begin + 2, lastEnd + begin + end);
				String val = (String)variables.get(exp);
				if (val != null) {
					// Example: "a#{x}b" with x = "12" gives "a12b" and the scan resumes after
					// "12".
					tempExp = tempExp.substring(0, lastEnd + begin) + val + 
					tempExp.substring(lastEnd + begin + end + 1);
					lastEnd = lastEnd + begin + val.length();
				} else {
					// Unknown names stay in the text as written and the scan moves past their
					// closing brace.
					lastEnd = lastEnd + begin + end + 1;
				}
			}
		}
		return tempExp;
	}
	
	/**
	 * resolve the object that is under the key expression in the variables
	 * if the expression is of format #{propertyname}
	 * 
	 * @param expression
	 * @param variables
	 */
	public static Object resolveObject(String expression, Map variables) {
		if (expression == null) return null;
		int begin = 0, end = 0, lastEnd = 0;
		String result = null;
		
		String tempExp = expression;
		
		// Only the first tag is considered; any text around it is ignored.
		if((begin = tempExp.substring(lastEnd).indexOf("#{")) != -1) {
			if ((end = tempExp.substring(lastEnd + begin).indexOf("}")) != -1) {
				String exp = tempExp.substring(lastEnd + begin + 2, lastEnd + begin + end);
				// Returns null both when there is no tag and when the name is absent from
				// variables.
				return variables.get(exp);
			}			
		}
		return result;
	}
}
