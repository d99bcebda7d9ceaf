package com.torrenex.agent.config.transactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.agent.config.base.CheckedString;
import com.torrenex.agent.config.transactions.naming.MethodParameterElement;
import com.torrenex.agent.config.transactions.naming.TextElement;
import com.welneria.framework.xml.EncodingType;
import com.welneria.framework.xml.XmlBeanCodec;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;
import org.junit.jupiter.api.Test;

class TransactionSettingsXmlTest {

	private static TransactionSettings settings() {
		PojoTransactionDef pojo = new PojoTransactionDef();
		pojo.initDefault();
		pojo.setClassName("com.acme.OrderService");
		pojo.setMethodName("placeOrder");
		pojo.setInterceptionTarget(PojoTransactionDef.InterceptionTarget.CLASS);
		pojo.getNaming().setReentryInhibition(ReentryInhibition.GROUP);
		pojo.getNaming().getNamingElements().add(new TextElement(" for "));
		MethodParameterElement parameter = new MethodParameterElement();
		parameter.setParameterIndex(1);
		parameter.setGetterChain("getCustomer.getName");
		pojo.getNaming().getNamingElements().add(parameter);
		pojo.getPolicy().setOverdueValue(30000);
		pojo.getPolicy().setSampleFrequencyUnit(FrequencyUnit.REQUESTS);
		PolicySubDef subDef = new PolicySubDef(pojo);
		subDef.setFilter("*.batch.*");
		subDef.setDiscard(true);
		pojo.getPolicySubDefs().add(subDef);

		DevOpsAnnotatedTransactionDef devOps = new DevOpsAnnotatedTransactionDef();
		devOps.setClassName("com.acme.*");
		devOps.setGroup(new CheckedString(true, "checkout"));

		TransactionSettings settings = new TransactionSettings();
		settings.setUsed(true);
		settings.getTransactionDefs().add(pojo);
		settings.getTransactionDefs().add(devOps);
		TransactionSettings.assignIds(settings.getTransactionDefs());
		return settings;
	}

	/** Transaction settings read back from both stored XML forms encode exactly like the original. */
	@Test
	void transactionSettingsRoundTrip() {
		for (EncodingType encodingType : new EncodingType[] {EncodingType.FULL, EncodingType.NORMALIZE}) {
			XmlBeanCodec codec = new XmlBeanCodec(encodingType);
			Element element = codec.encode(settings());

			TransactionSettings decoded = (TransactionSettings) codec.decode(element);

			XMLOutputter outputter = new XMLOutputter();
			assertEquals(outputter.outputString(element), outputter.outputString(codec.encode(decoded)));
			assertTrue(decoded.isUsed());
			PojoTransactionDef pojo = (PojoTransactionDef) decoded.getTransactionDefs().get(0);
			assertEquals("placeOrder", pojo.getMethodName());
			assertEquals(3, pojo.getNaming().getNamingElements().size());
			assertEquals("Parameter 1.getCustomer().getName()", pojo.getNaming().getNamingElements().get(2).getDisplayName());
			assertEquals(30000, pojo.getPolicy().getOverdueValue());
			assertTrue(pojo.getPolicySubDefs().get(0).isDiscard());
			assertEquals("checkout", decoded.getTransactionDefs().get(1).getUsedGroup());
			assertEquals(Long.valueOf(2), decoded.getTransactionDefs().get(1).getId());
		}
	}
}
