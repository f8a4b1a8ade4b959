/*
 * Base for request and response models built on JsonBundle. Subclasses declare their fields as
 * public final Property objects made by the new...Property factories, and each factory binds the
 * property to this model under a JSON name. Reflection over public final instance fields finds
 * those properties, so forEachProperty and validateProperties visit only properties declared that
 * way. Validation checks that every required property exists and lets each present property
 * consume its value, and errors surface as a ServiceException built from a ServiceError.
 */
package com.ralvadex.ws.client.model.common;

import android.util.Log;

import com.ralvadex.compat.function.Consumer;
import com.ralvadex.compat.function.Supplier;
import com.ralvadex.data.JsonBundle;
import com.ralvadex.util.LogUtil;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.BooleanProperty;
import com.ralvadex.ws.client.model.property.DoubleProperty;
import com.ralvadex.ws.client.model.property.IntegerProperty;
import com.ralvadex.ws.client.model.property.LicenseProperty;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringListProperty;
import com.ralvadex.ws.client.model.property.StringMapProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.StringSetProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Model extends JsonBundle implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Every model inherits this optional, trimmed id property, so the reflection walk reports it
	 * for every subclass as well.
	 */
	public final StringProperty id = (StringProperty) newStringProperty("id").trim().optional();

	public Model() {
	}

	public Model(byte[] data) {
		super(data);
	}

	public Model(JsonBundle copy) {
		super(copy);
	}

	/**
	 * Always throws, using the same supplier that exceptionSupplier hands out, so both paths build
	 * the exception from the same error the same way.
	 */
	public void throwError(final ServiceError error) throws ServiceException {
		throw exceptionSupplier(error).get();
	}

	public Supplier<ServiceException> exceptionSupplier(final ServiceError error) {
		return new Supplier<ServiceException>() {
			@Override
			public ServiceException get() {
				return new ServiceException(error);
			}
		};
	}

	protected void forEachPropertyField(final Consumer<Field> consumer) {
		if (consumer == null) return;
		// getFields returns public fields, including inherited ones, so properties declared in
		// superclasses, such as id, are visited too. The checks below drop static or non-final
		// fields and any field whose declared type is not a Property. The JVM does not guarantee
		// the order of getFields.
		for (Field field : getClass().getFields()) {
			int modifier = field.getModifiers();
			if (!Modifier.isPublic(modifier) || !Modifier.isFinal(modifier) || Modifier.isStatic(modifier)) continue;
			if (!Property.class.isAssignableFrom(field.getType())) continue;
			consumer.accept(field);
		}
	}

	public void forEachProperty(final Consumer<Property<?>> consumer) {
		if (consumer == null) return;
		final Model model = this;
		forEachPropertyField(new Consumer<Field>() {
			@Override
			public void accept(Field field) {
				Property<?> property = null;
				try {
					// If reading the field fails, the stack trace is printed and property stays
					// null. Such a field, like one that holds null, is logged and skipped instead
					// of reaching the consumer.
					property = (Property<?>) field.get(model);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (property != null) {
					consumer.accept(property);
				} else {
					Log.d(LogUtil.getTag(), "Property is null from field: " + field.getName());
				}
			}
		});
	}

	public void validateProperties() {
		forEachProperty(new Consumer<Property<?>>() {
			@Override
			public void accept(Property<?> property) {
				Log.d(LogUtil.getTag(), "Validating property: " + property.name());
				// A missing optional property is skipped. A missing required one throws
				// CLIENT_INVALID_INPUT and stops the walk at once, so with field order
				// unspecified, which missing field is logged first can vary.
				if (!property.exists()) {
					if (property.isRequired()) {
						Log.w(LogUtil.getTag(), "Missing required field: " + property.name());
						Model.this.throwError(LocalError.CLIENT_INVALID_INPUT);
					}
					return;
				}
				// Only present properties reach consume; absent optional properties are never
				// consumed.
				property.consume();
			}
		});
	}

	/**
	 * Each factory passes this model and the JSON name to the property's constructor. The
	 * TypeReference overload keeps generic types such as List<Long> that a Class cannot express.
	 */
	protected <T> Property<T> newProperty(String name, Class<T> clazz) {
		return new Property<T>(this, name, clazz);
	}

	protected <T> Property<T> newProperty(String name, TypeReference<T> type) {
		return new Property<T>(this, name, type);
	}

	protected StringProperty newStringProperty(String name) {
		return new StringProperty(this, name);
	}

	protected UuidProperty newUuidProperty(String name) {
		return new UuidProperty(this, name);
	}

	protected Base64Property newBase64Property(String name) {
		return new Base64Property(this, name);
	}

	protected LongProperty newLongProperty(String name) {
		return new LongProperty(this, name);
	}

	protected IntegerProperty newIntegerProperty(String name) {
		return new IntegerProperty(this, name);
	}

	protected DoubleProperty newDoubleProperty(String name) {
		return new DoubleProperty(this, name);
	}

	protected BooleanProperty newBooleanProperty(String name) {
		return new BooleanProperty(this, name);
	}

	protected StringSetProperty newStringSetProperty(String name) {
		return new StringSetProperty(this, name);
	}

	protected StringMapProperty newStringMapProperty(String name) {
		return new StringMapProperty(this, name);
	}

	protected StringListProperty newStringListProperty(String name) {
		return new StringListProperty(this, name);
	}

	protected TimestampProperty newTimestampProperty(String name) {
		return new TimestampProperty(this, name);
	}

	protected LicenseProperty newLicenseProperty(String name) {
		return new LicenseProperty(this, name);
	}
}
