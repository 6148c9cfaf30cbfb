/*
 * Converts values between types by rendering them as text and parsing that text back. It covers
 * primitives and their wrappers, strings, and comma-separated arrays in brackets. convert writes
 * the source with object2Str, which removes exponent notation from floating-point values, and then
 * parses it with the Class-based str2Object. A second str2Object matches type names instead of
 * classes.
 */
package cn.com.torlario.fox.server.utils;

import java.lang.reflect.Array;

public class ObjectConvert {

    /**
     * Delimiters for array text such as "[1, 2, 3]", read by the Class-based str2Object.
     */
    private static char ARRAY_START = '[';
    private static char ARRAY_END = ']';
    private static String ARRAY_SPLITOR = ",";
	
    @SuppressWarnings("unchecked")
	public static <T> T convert(Object src,Class<T> expectType ) throws Exception{
        if (src == null) {
			return null;
		}
        
        
       Class<?> srcType = src.getClass();
       // An exact class match skips conversion, so the same instance is returned.
       if (srcType.equals(expectType)) {
    	   return (T)src;
       }
       
       // Example: Integer 5 to Long gives "5", then Long 5; Double 1.5 to Long gives "1.5", which
       // Long.valueOf rejects with NumberFormatException.
       return (T) str2Object(object2Str(src), expectType);
    }
    
    /**
     * Returns null for null. Float and Double are expanded out of exponent notation so integral
     * parsers can read them; every other value uses toString.
     */
    public static String object2Str(Object param) throws Exception {
        if (param == null) {
			return null;
		}
        String res = null;
        Class<?> clazz = param.getClass();
        if (byte.class == clazz || Byte.class == clazz) {
        	res = param.toString();
        } else if (short.class == clazz || Short.class == clazz) {
        	res = param.toString();
        } else if (int.class == clazz || Integer.class == clazz) {
        	res = param.toString();
        } else if (long.class == clazz || Long.class == clazz) {
        	res = param.toString();
        } else if (float.class == clazz || Float.class == clazz) {
        	res = convertExponentFormatStr(param.toString());
        } else if (double.class == clazz || Double.class == clazz) {
        	res = convertExponentFormatStr(param.toString());
        } else if (char.class == clazz || Character.class == clazz) {
        	res = param.toString();
        } else if (boolean.class == clazz || Boolean.class == clazz) {
        	res = param.toString();
        } else if (CharSequence.class.isAssignableFrom(clazz)) {
        	res = param.toString();
        } else {
        	res = param.toString();
        }
        return res;
    }
    
    // Rewrites a number in exponent notation (e.g. "1.5E3") as a plain decimal string.
    private static String convertExponentFormatStr(String s) {
    	String res = s;
    	// Double.toString and Float.toString use exponent form for magnitudes below 10^-3 or at
    	// least 10^7; input without an 'E' is returned unchanged.
    	int index = s.toUpperCase().indexOf('E');
    	if (index != -1) {
    		// The exponent is the text after 'E', sign included, e.g. 3 for "1.5E3" and -4 for
    		// "1.0E-4".
    		int exponent = Integer.parseInt(s.substring(index+1));
    		int dotIndex = s.indexOf('.');
    		
    		String intPart = s.substring(0, dotIndex);
    		String fractionPart;
    		if (dotIndex != -1) {
    			fractionPart = s.substring(dotIndex + 1, index);
    		} else {
    			fractionPart = "";
    		}
    		
    		StringBuilder sb = new StringBuilder();
    		// A positive exponent moves the point right across the fraction digits, padding with
    		// zeros when the digits run out.
    		if (exponent > 0) {
    			sb.append(intPart);
    			int size = fractionPart.length();
    			if (exponent == size) {
    				sb.append(fractionPart);
    			} else if (exponent < size) {
    				// Example: "1.25E1" has fraction "25" and exponent 1, giving "1" + "2" + "." +
    				// "5" = "12.5".
    				String numPart = fractionPart.substring(0, exponent);
    				sb.append(numPart);
    				sb.append(".");
    				String decPart = fractionPart.substring(exponent);
    				sb.append(decPart);
    			} else {
					// Example: "1.0E7" has fraction "0" and exponent 7, giving "1" + "0" + six
					// zeros = "10000000".
					sb.append(fractionPart);
					for (int i = 0; i < exponent - size; i++) {
						sb.append("0");
					}
				}
    		} else {
    			// The sign is written first and then removed, so the digit count of the integer
    			// part excludes it.
    			if (intPart.startsWith("-")) {
    				sb.append('-');
    				intPart = intPart.substring(1);
    			}
    			int size = intPart.length();
    			// Flipped to a positive count of places to move the point left.
    			exponent *= -1;
				if (exponent == size) {
					sb.append(intPart);
					sb.append(fractionPart);
				}
    			else if (exponent < size) {
					int splitIndex = size - exponent;
					sb.append(intPart.substring(0, splitIndex));
					sb.append(".");
					sb.append(intPart.substring(splitIndex));
					sb.append(fractionPart);
				} else {
					// Example: "1.0E-4" has integer part "1" and exponent 4, giving "0." + "000" +
					// "1" + "0" = "0.00010".
					sb.append("0.");
					for (int i = 0; i < exponent - size; i++) {
						sb.append("0");
					}
					sb.append(intPart);				
					sb.append(fractionPart);
				}
    		}
    		
    		res = sb.toString();
    	}
    	
    	return res;
    }
    
    /**
     * Matches type names case-insensitively. An empty string yields null for every listed name,
     * and an unrecognised name returns src unchanged.
     */
    public static Object str2Object(String src, String expectedType) {
        Object res = null;
        
        if ("byte".equalsIgnoreCase(expectedType)) {
        	if (src.length() > 0) {
				res = Byte.valueOf(src);
			}
        } else if ("short".equalsIgnoreCase(expectedType)) {
        	if (src.length() > 0) {
        		res = Short.valueOf(src);
			}
        } else if ("int".equalsIgnoreCase(expectedType)) {
        	if (src.length() > 0) {
        		res = Integer.valueOf(src);
			}
        } else if ("long".equalsIgnoreCase(expectedType)) {
        	if (src.length() > 0) {
        		res = Long.valueOf(src);
			}
        } else if ("float".equalsIgnoreCase(expectedType)) {
        	if (src.length() > 0) {
        		res = Float.valueOf(src);
			}
        } else if ("double".equalsIgnoreCase(expectedType)) {
        	if (src.length() > 0) {
        		res = Double.valueOf(src);
			}
        } else if ("char".equalsIgnoreCase(expectedType)) {
        	if (src.length() > 0) {
        		res = src.charAt(0);
			}
        } else if ("boolean".equalsIgnoreCase(expectedType)) {
        	if (src.length() > 0) {
        		// Any text other than "true", ignoring case, parses as false.
        		res = Boolean.parseBoolean(src);
			}
        } else {
        	res = src;
        }
        
        return res;
    }
    
    /**
     * Class-based parse: null gives null, a target type that String already satisfies returns src
     * itself, and a class outside the listed kinds gives null.
     */
    public static Object str2Object(String src, Class<?> clazz) throws Exception {
        if (src == null) {
			return null;
		}
        
        Class<?> srcClazz = src.getClass();
        if (clazz.isAssignableFrom(srcClazz)) {
        	return src;
        }
        
        Object res = null;
        if (byte.class == clazz || Byte.class == clazz) {
        	if (String.class == srcClazz) {
				res = Byte.valueOf(src);
			} else {
				res = (Byte) res;
			}
        } else if (short.class == clazz || Short.class == clazz) {
        	if (String.class == srcClazz) {
        		res = Short.valueOf(src);
			} else {
				res = (Short) res;
			}
        } else if (int.class == clazz || Integer.class == clazz) {
        	if (String.class == srcClazz) {
				res = Integer.valueOf(src);
			} else {
				res = (Integer) res;
			}
        } else if (long.class == clazz || Long.class == clazz) {
        	if (String.class == srcClazz) {
				res = Long.valueOf(src);
			} else {
				res = (Long) res;
			}
        } else if (float.class == clazz || Float.class == clazz) {
        	if (String.class == srcClazz) {
				res = Float.valueOf(src);
			} else {
				res = (Float) res;
			}
        } else if (double.class == clazz || Double.class == clazz) {
        	if (String.class == srcClazz) {
				res = Double.valueOf(src);
			} else {
				res = (Double) res;
			}
        } else if (char.class == clazz || Character.class == clazz) {
        	if (String.class == srcClazz) {
				res = src.charAt(0);
			} else {
				res = (Character) res;
			}
        } else if (boolean.class == clazz || Boolean.class == clazz) {
        	if (String.class == srcClazz) {
				res = Boolean.valueOf(src);
			} else {
				res = (Boolean) res;
			}
        } else if (CharSequence.class.isAssignableFrom(clazz)) {
        	res = src.toString();
        } else if (clazz.isArray()) {
        	String s = src.toString();
        	// Example: "[1, 2]" for int[] gives content "1, 2" and elements "1" and " 2". Each
        	// element is trimmed, parsed recursively as Integer, and stored unboxed by Array.set
        	// into a new int[2].
        	int startIndex = s.indexOf(ARRAY_START);
        	int endIndex = s.indexOf(ARRAY_END);
        	String content = s.substring(startIndex + 1, endIndex);
        	String[] array = content.split(ARRAY_SPLITOR);
        	Class<?> componentType = clazz.getComponentType();
        	
        	int size = array.length;        	
        	Object resArray = Array.newInstance(componentType, size);
        	
        	for (int i = 0; i < size; i++) {
        		Array.set(resArray, i, str2Object(array[i].trim(), componentType));
			}
        	
        	res = resArray;
		}
        
        return res;
    }
}
