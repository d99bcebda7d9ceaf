package com.torrenex.agent.base.shared.proxy;

import com.torrenex.agent.base.shared.proxy.ProxyClassFactory.ProxyOption;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ProxyClassFactoryTest {

	public interface Listener {
		String onEvent(String name, long time, int[] counts);
	}

	public static abstract class EventListener {
		public void callStart(List<String> calls) {
			calls.add("base");
		}
	}

	@Test
	void interfaceWrapperForwardsAndKeepsValues() throws Exception {
		ListenerFactory factory = ProxyClassFactory.createFactory(Listener.class, "test/wrapper/ListenerWrapper", true,
				ProxyOption.MUTABLE, ProxyOption.NONE, ProxyOption.FINAL);
		Listener target = (name, time, counts) -> name + time + counts.length;
		InstrumentedObject wrapper = factory.create(target, "payload", "data", 2);

		assertSame(Listener.class, factory.getWrappedClass());
		assertEquals("test/wrapper/ListenerWrapper", wrapper.getClass().getName().replace('.', '/'));
		assertEquals("a53", ((Listener) wrapper).onEvent("a", 5L, new int[3]));
		assertSame(target, wrapper.__ejt_getDelegate());
		assertEquals("data", wrapper.__ejt_getData());
		assertEquals("payload", wrapper.__ejt_getPayload());
		assertNull(wrapper.__ejt_getData2());
		assertEquals(2, wrapper.__ejt_getType());

		wrapper.__ejt_setData("changed");
		assertEquals("changed", wrapper.__ejt_getData());
		assertThrows(UnsupportedOperationException.class, () -> wrapper.__ejt_setPayload("x"));
		assertThrows(UnsupportedOperationException.class, () -> wrapper.__ejt_setData2("x"));

		// the same wrapper name can be generated again, as callers rebuild factories per type
		assertNotNull(ProxyClassFactory.createFactory(Listener.class, "test/wrapper/ListenerWrapper", true,
				ProxyOption.NONE, ProxyOption.NONE, ProxyOption.NONE).create(target, null, null, 0));
	}

	@Test
	void classWrapperOverridesPublicMethods() throws Exception {
		ListenerFactory factory = ProxyClassFactory.createFactory(EventListener.class, "test/wrapper/EventWrapper", false,
				ProxyOption.MUTABLE, ProxyOption.NONE, ProxyOption.MUTABLE);
		EventListener target = new EventListener() {
			@Override
			public void callStart(List<String> calls) {
				calls.add("delegate");
			}
		};
		InstrumentedObject wrapper = factory.create(target, null, null, 0);
		List<String> calls = new ArrayList<String>();
		((EventListener) wrapper).callStart(calls);
		assertEquals(List.of("delegate"), calls);
		wrapper.__ejt_setPayload("span");
		assertEquals("span", wrapper.__ejt_getPayload());
	}
}
