/*
 * Hands out per-form item ids as decimal strings from an in-memory counter per form id.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

interface FormItemIdGenerator {
	public String nextFormItemId(String formId);
	
	public static FormItemIdGenerator create(){
		return new FormItemIdGenerator() {
			
			private Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

			@Override
			public synchronized String nextFormItemId(String formId) {
				
				// Synchronized, so the check and put cannot race; each form's counter starts at
				// 59000, so its first id is "59001", then "59002".
				if(!counters.containsKey(formId))
					counters.put(formId, new AtomicLong(59000));
				
				return String.valueOf(counters.get(formId).incrementAndGet());
			}
		};
	}
}
