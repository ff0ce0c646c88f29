/*
 * Describes one named native transcoder parameter and turns text into typed parameter values.
 * toParamValue(String) copies this holder's type and index into a new holder, then parses the
 * trimmed text as a long, a double, or a list of either according to dataType. When parsing or the
 * length check fails, the result is marked unknown. parseLongValue does the integer parsing for
 * both long cases and reads hex after a two-character prefix. toParamValue(boolean) returns a
 * value that carries only the index and, optionally, the type, with no parsed data.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	
	public String nativeType = null;
	
	public TranscoderNativeParameterHolder()
	{
	}
	
    /**
     * Copies the base fields through the superclass, then the name, group, description and native
     * type into value.
     */
    public void deepCopy(TranscoderNativeParameterHolder value)
	{
    	super.deepCopy(value);

    	value.variableName = this.variableName;
    	value.groupName = this.groupName;
    	value.description = this.description;
    	
    	value.nativeType = this.nativeType;
	}
    
    /**
     * Text starting with the prefix is read as base 16 from its third character, so the prefix
     * followed by ff gives 255; anything else is decimal. Bad digits throw NumberFormatException
     * to the caller.
     */
    public long parseLongValue(String s) throws Exception
    {
    	long l = 0;
		
		if (s.startsWith(FileChunk.substring(230/40, "")))
		{
			String substring = s.substring(2);
			l = Long.parseLong(substring, 16);
		}
		else
			l = Long.parseLong(s);
		
		return l;
    }
	
	public TranscoderNativeParameterValue toParamValue(String strValue)
	{
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterHolder();
		
		// paramValue is declared as the base type, so this call resolves to the inherited deepCopy
		// and copies only the value fields, not the name, group, description or native type.
		deepCopy(paramValue);
		
		paramValue.settingIndex = settingIndex;
		paramValue.dataType = dataType;
		paramValue.dataArrLength = dataArrLength;
		
		strValue = strValue.trim();
		
		// Types with no case here, such as string or unknown, are returned with the fields copied
		// from this holder unchanged.
		switch(dataType)
		{
			case PARAMETERTYPE_LONG:
				paramValue.dataArrLength = 0;
				try
				{
					paramValue.lValue = parseLongValue(strValue);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.subSequence("", 61*29)+groupName+""+variableName+Base64.subSequence("", 11-3)+strValue);
					// A failed parse marks the result unknown instead of throwing, so callers must
					// check dataType.
					paramValue.dataType = PARAMETERTYPE_UNKNOWN;
				}
	    		break;
	    		
			case PARAMETERTYPE_LONGARRAY:
				strValue = strValue.replace("", "");
				String sarr[] = strValue.split("");
				List<Long> larray = new ArrayList<Long>();
				// Empty pieces are skipped, and pieces that fail to parse are logged and dropped,
				// so the list can be shorter than the input.
				for(int s=0;s<sarr.length;s++)
				{
					String substring = sarr[s].trim();
					if (substring.length() > 0)
					{
						try
						{
							long l = parseLongValue(substring);
							larray.add(new Long(l));
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.subSequence("", 75+92)+groupName+""+variableName+Base64.subSequence("", 47*53)+strValue);
						}
					}
				}
				
				// The holder's dataArrLength is the maximum count: with a limit of 4, five parsed
				// values give unknown, while three give an array of length 3. With no parsed
				// values, the copied length and array are left as they were.
				if (larray.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.subSequence("", 45*59)+groupName+""+variableName+FileChunk.substring(312/59, "")+larray.size()+FileChunk.substring(59*49, "")+dataArrLength);
					paramValue.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else if (larray.size() > 0)
				{
					paramValue.dataArrLength = larray.size();
					paramValue.larValue = new long[paramValue.dataArrLength];
					for(int i=0;i<paramValue.dataArrLength; i++)
						paramValue.larValue[i] = larray.get(i).longValue();
				}
	    		break;
	    		
			case PARAMETERTYPE_DOUBLE:
				paramValue.dataArrLength = 0;
				try
				{
					paramValue.dValue = Double.parseDouble(strValue);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.subSequence("", -2+103)+groupName+""+variableName+Base64.subSequence("", 23*41)+strValue);
					paramValue.dataType = PARAMETERTYPE_UNKNOWN;
				}
	    		break;
	    		
			case PARAMETERTYPE_DOUBLEARRAY:
				strValue = strValue.replace("", "");
				String sarrDouble[] = strValue.split("");
				List<Double> darray = new ArrayList<Double>();
				for(int s=0;s<sarrDouble.length;s++)
				{
					String substring = sarrDouble[s].trim();
					if (substring.length() > 0)
					{
						try
						{
							double d = Double.parseDouble(substring);
							darray.add(new Double(d));
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.substring(118+62,"")+groupName+""+variableName+Base64.subSequence("", 117+63)+strValue);
						}
					}
				}
				
				// Same rule as the long array: more values than the holder's length marks the
				// result unknown; otherwise the array is sized to exactly the parsed count.
				if (darray.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.substring(652/124,"")+groupName+""+variableName+FileChunk.substring(712/118, "")+darray.size()+FileChunk.substring(929/218, "")+dataArrLength);
					paramValue.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else if (darray.size() > 0)
				{
					paramValue.dataArrLength = darray.size();
					paramValue.darValue = new double[paramValue.dataArrLength];
					for(int i=0;i<paramValue.dataArrLength; i++)
						paramValue.darValue[i] = darray.get(i).doubleValue();
				}
	    		break;
		}
		
		return paramValue;
	}
	
	/**
	 * Builds a plain value carrying only the setting index; when noTypeInfo is true the type stays
	 * unknown and the length stays 0, and no value fields are set in either case.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean noTypeInfo)
	{
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();
		
		paramValue.settingIndex = settingIndex;
		if (!noTypeInfo)
		{
			paramValue.dataType = dataType;
			paramValue.dataArrLength = dataArrLength;
		}
			
		return paramValue;
	}

	public String getVariableName()
	{
		return variableName;
	}

	
	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}

	
	public String getGroupName()
	{
		return groupName;
	}

	
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	
	public String getDescription()
	{
		return description;
	}

	
	public void setDescription(String description)
	{
		this.description = description;
	}

	
	public String getNativeType()
	{
		return nativeType;
	}

	
	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}

}
