/*
 * Edits the package mode of a class name element through a radio button group that offers every
 * package mode.
 */
package com.torrenex.web.config.recording.transactions.urls;

import com.torrenex.agent.config.transactions.naming.ClassNameElement;
import com.torrenex.annotation.PackageMode;
import com.vaadin.ui.RadioButtonGroup;

import java.util.Arrays;

public class PackageModeForm extends ElementForm<ClassNameElement> {
	public static final String PACKAGE_MODE_KEY = "packageMode";

	@Override
	protected void createFields() {
		bindField(createPackageModeGroup(), ClassNameElement::getPackageMode, ClassNameElement::setPackageMode);
	}

	private RadioButtonGroup<PackageMode> createPackageModeGroup() {
		// The options are all PackageMode constants, in the order the enum declares them, so a new
		// constant shows up without a change here.
		RadioButtonGroup<PackageMode> field = new RadioButtonGroup<>("Package name",
				Arrays.asList(PackageMode.values()));
		// The id reuses the public key constant, so other code can find this field by that key.
		field.setId(PACKAGE_MODE_KEY);
		return field;
	}
}
