// Stand-in for the repository common library: look-ups of item types and their EMF classes.
package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Type;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EcoreFactory;

public class ItemUtil {
	private static final Map<Type, EClass> ECLASSES = new ConcurrentHashMap<>();

	/** @return the registered item type of that name and namespace, or null */
	public static IItemType itemTypeFor(String name, String namespaceURI) {
		return IItemType.IRegistry.INSTANCE.getItemType(name, namespaceURI);
	}

	/**
	 * @param type
	 *            an item type
	 * @return a class named after the type whose instance class is the type's handle class; the
	 *         supertypes of item types are not modelled
	 */
	public static EClass getTypeEClass(Type type) {
		return ECLASSES.computeIfAbsent(type, t -> {
			EClass eClass = EcoreFactory.eINSTANCE.createEClass();
			eClass.setName(t.getName());
			eClass.setInstanceClass(((IItemType) t).createItemHandle(UUID.generate(), null).getClass());
			return eClass;
		});
	}
}
