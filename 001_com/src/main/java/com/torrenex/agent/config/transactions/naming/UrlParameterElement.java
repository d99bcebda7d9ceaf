/*
 * Names a transaction from one parameter of the URL query string that the environment provides,
 * wrapping each match in configurable text before and after. Four fields hold the setup: the
 * parameter name, whether to keep only the value, and the two wrapping texts, which default to
 * square brackets. isIdentical compares all four fields, and write and read move them in a fixed
 * order. Each setter reports its change through fireBeanChanged. canBeStatic returns false because
 * the output depends on the query string passed in on each call.
 */
package com.torrenex.agent.config.transactions.naming;

import com.torrenex.agent.config.transactions.NamingElement;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UrlParameterElement
    extends NamingElement
{
    public interface TransactionEnvironment
    {
        String getQueryString();
    }

	/**
	 * The defaults are non-null strings. isIdentical and getDisplayName call equals and isEmpty on
	 * these fields directly.
	 */
	private String parameterName = "";
	private boolean valueOnly = false;
	private String textBefore = "[";
	private String textAfter = "]";


	public UrlParameterElement(String parameterName)
    {
		this.parameterName = parameterName;
	}

	public UrlParameterElement(String parameterName, boolean valueOnly,
		String textBefore, String textAfter)
    {
		this(parameterName);
		this.valueOnly = valueOnly;
		this.textBefore = textBefore;
		this.textAfter = textAfter;
	}

	public UrlParameterElement()
    {
	}

	@Override
	public boolean isIdentical(NamingElement other)
    {
		if (!super.isIdentical(other))
        {
			return false;
		}

		UrlParameterElement otherElement = (UrlParameterElement) other;

		return (parameterName.equals(otherElement.parameterName) && (valueOnly == otherElement.valueOnly) &&
			textBefore.equals(otherElement.textBefore) && textAfter.equals(otherElement.textAfter));
	}


	@Override
	public void read(ProtocolContext context, DataInputStream in)
		throws IOException
    {
		// Fields are read in exactly the order that write emits them. Changing one side alone
		// would misalign every later value.
		parameterName = in.readUTF();
		valueOnly = in.readBoolean();
		textBefore = in.readUTF();
		textAfter = in.readUTF();
	}


	@Override
	public void write(ProtocolContext context, DataOutputStream out)
		throws IOException
    {
		out.writeUTF(parameterName);
		out.writeBoolean(valueOnly);
		out.writeUTF(textBefore);
		out.writeUTF(textAfter);
	}


	public String getParameterName()
    {
		return parameterName;
	}


	public void setParameterName(String parameterName)
    {
		String oldValue = this.parameterName;

		this.parameterName = parameterName;

		fireBeanChanged(oldValue, parameterName);
	}


	public boolean isValueOnly()
    {
		return valueOnly;
	}


	public void setValueOnly(boolean valueOnly)
    {
		boolean oldValue = this.valueOnly;

		this.valueOnly = valueOnly;

		fireBeanChanged(oldValue, valueOnly);
	}


	public String getTextBefore()
    {
		return textBefore;
	}


	public void setTextBefore(String textBefore)
    {
		String oldValue = this.textBefore;

		this.textBefore = textBefore;

		fireBeanChanged(oldValue, textBefore);
	}


	public String getTextAfter()
    {
		return textAfter;
	}


	public void setTextAfter(String textAfter)
    {
		String oldValue = this.textAfter;

		this.textAfter = textAfter;

		fireBeanChanged(oldValue, textAfter);
	}

	@Override
	public String getDisplayName()
    {
		StringBuilder builder = new StringBuilder();

		builder.append("Parameter ");

		if (valueOnly)
        {
			builder.append("value ");
		}

		// With name id, valueOnly set and the default texts, the result is: Parameter value "id",
		// before: "[", after: "]".
		builder.append("\"").append(parameterName).append("\"");

		if (!textBefore.isEmpty())
        {
			builder.append(", before: \"").append(textBefore).append("\"");
		}

		if (!textAfter.isEmpty())
        {
			builder.append(", after: \"").append(textAfter).append("\"");
		}

		return builder.toString();
	}

	@Override
	public boolean canBeStatic()
    {
		return false;
	}

	public void appendName(StringBuilder builder, TransactionEnvironment env)
    {
		String queryString = env.getQueryString();

		// A null query string appends nothing at all, not even textBefore or textAfter.
		if (queryString != null)
        {
			String parameters[] = queryString.split("&");

			for (String parameter: parameters)
            {
				// Matching on the name plus "=" keeps "id" from matching "idx=5". A parameter
				// without "=" never matches. Every repeat of the name is appended in turn, each
				// with its own wrapping text.
				if (parameter.startsWith(parameterName + "="))
                {
					builder.append(textBefore);

					int fragmentIndex = parameter.indexOf('#');

					// Everything from '#' onward is cut off. For "a=1&id=42#top" with name id,
					// this appends "[id=42]", or "[42]" when valueOnly is set.
					if (fragmentIndex > -1)
                    {
						if (valueOnly)
                        {
							builder.append(parameter,
								parameter.indexOf('=') + 1, fragmentIndex);
						}
						else
                        {
							builder.append(parameter, 0, fragmentIndex);
						}
					}
					else
                    {
						if (valueOnly)
                        {
							// The value starts just after the first "=", so for "id=a=b" the text
							// "a=b" is kept whole.
							builder.append(parameter.substring(parameter.indexOf('=') + 1));
						}
						else
                        {
							builder.append(parameter);
						}
					}

					builder.append(textAfter);
				}
			}
		}
	}

}
