/*
 * Declares string resources for the Compose resources library and exposes each one through an
 * extension property on StringAccessor. Each private value lazily builds one StringResource from
 * an id, a name and three ResourceItems: one for "ko", one for "pt", and one with no qualifier
 * that serves as the default. Each ResourceItem points into its own strings.commonMain.cvr file by
 * offset and length. Those numbers must stay in step with the files the build produces.
 */
package com.synedor.common.resources

import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Built once, on the first read of the auto accessor; lazy's default mode is synchronized. A "pt"
 * locale selects the item at offset 10, length 28, and a language other than "ko" or "pt" gets the
 * unqualified item.
 */
private val Resource_values_autoString: StringResource by lazy {
      StringResource("string:auto", "auto", setOf(
        ResourceItem(setOf(LanguageQualifier("ko")), "composeResources/com.synedor.common.resources/values-ko/strings.commonMain.cvr", 10, 20),
        ResourceItem(setOf(LanguageQualifier("pt")), "composeResources/com.synedor.common.resources/values-pt/strings.commonMain.cvr", 10, 28),
        ResourceItem(setOf(), "composeResources/com.synedor.common.resources/values/strings.commonMain.cvr", 10, 20),
      ))
    }

/**
 * Offsets are counted per file, so this key starts at 31 in the "ko" and default files but at 39
 * in "pt".
 */
private val Resource_values_enter_mode_keyString: StringResource by lazy {
      StringResource("string:enter_mode_key", "enter_mode_key", setOf(
        ResourceItem(setOf(LanguageQualifier("ko")), "composeResources/com.synedor.common.resources/values-ko/strings.commonMain.cvr", 31, 62),
        ResourceItem(setOf(LanguageQualifier("pt")), "composeResources/com.synedor.common.resources/values-pt/strings.commonMain.cvr", 39, 54),
        ResourceItem(setOf(), "composeResources/com.synedor.common.resources/values/strings.commonMain.cvr", 31, 46),
      ))
    }

/**
 * The getter returns the shared lazy instance, so every read yields the same StringResource rather
 * than a new one.
 */
public val com.synedor.common.resources.StringAccessor.auto: StringResource
  get() = Resource_values_autoString

/**
 * Reading this property is what triggers the lazy construction above if it has not run yet.
 */
public val com.synedor.common.resources.StringAccessor.enter_mode_key: StringResource
  get() = Resource_values_enter_mode_keyString

/**
 * The id repeats the name after a "string:" prefix, the same pattern every entry in this file
 * follows.
 */
private val Resource_values_enter_pinString: StringResource by lazy {
      StringResource("string:enter_pin", "enter_pin", setOf(
        ResourceItem(setOf(LanguageQualifier("ko")), "composeResources/com.synedor.common.resources/values-ko/strings.commonMain.cvr", 94, 57),
        ResourceItem(setOf(LanguageQualifier("pt")), "composeResources/com.synedor.common.resources/values-pt/strings.commonMain.cvr", 94, 45),
        ResourceItem(setOf(), "composeResources/com.synedor.common.resources/values/strings.commonMain.cvr", 78, 41),
      ))
    }

public val com.synedor.common.resources.StringAccessor.enter_pin: StringResource
  get() = Resource_values_enter_pinString

/**
 * Lengths for the same key vary widely by language, 123 in "ko" against 51 in the default file, so
 * no item's numbers can be copied to another file.
 */
private val Resource_values_err_mag_pinString: StringResource by lazy {
      StringResource("string:err_mag_pin", "err_mag_pin", setOf(
        ResourceItem(setOf(LanguageQualifier("ko")), "composeResources/com.synedor.common.resources/values-ko/strings.commonMain.cvr", 152, 123),
        ResourceItem(setOf(LanguageQualifier("pt")), "composeResources/com.synedor.common.resources/values-pt/strings.commonMain.cvr", 140, 111),
        ResourceItem(setOf(), "composeResources/com.synedor.common.resources/values/strings.commonMain.cvr", 120, 51),
      ))
    }

public val com.synedor.common.resources.StringAccessor.err_mag_pin: StringResource
  get() = Resource_values_err_mag_pinString

/**
 * If an entry is added to or removed from a .cvr file, the offsets of every later entry in that
 * file shift, and these items have to shift with them.
 */
private val Resource_values_new_pinString: StringResource by lazy {
      StringResource("string:new_pin", "new_pin", setOf(
        ResourceItem(setOf(LanguageQualifier("ko")), "composeResources/com.synedor.common.resources/values-ko/strings.commonMain.cvr", 276, 43),
        ResourceItem(setOf(LanguageQualifier("pt")), "composeResources/com.synedor.common.resources/values-pt/strings.commonMain.cvr", 252, 39),
        ResourceItem(setOf(), "composeResources/com.synedor.common.resources/values/strings.commonMain.cvr", 172, 31),
      ))
    }

public val com.synedor.common.resources.StringAccessor.new_pin: StringResource
  get() = Resource_values_new_pinString

/**
 * The length is 20 in all three files, but the items stay separate because each sits at its own
 * offset: 320, 292 and 204.
 */
private val Resource_values_noneString: StringResource by lazy {
      StringResource("string:none", "none", setOf(
        ResourceItem(setOf(LanguageQualifier("ko")), "composeResources/com.synedor.common.resources/values-ko/strings.commonMain.cvr", 320, 20),
        ResourceItem(setOf(LanguageQualifier("pt")), "composeResources/com.synedor.common.resources/values-pt/strings.commonMain.cvr", 292, 20),
        ResourceItem(setOf(), "composeResources/com.synedor.common.resources/values/strings.commonMain.cvr", 204, 20),
      ))
    }

public val com.synedor.common.resources.StringAccessor.none: StringResource
  get() = Resource_values_noneString

private val Resource_values_old_pinString: StringResource by lazy {
      StringResource("string:old_pin", "old_pin", setOf(
        ResourceItem(setOf(LanguageQualifier("ko")), "composeResources/com.synedor.common.resources/values-ko/strings.commonMain.cvr", 341, 39),
        ResourceItem(setOf(LanguageQualifier("pt")), "composeResources/com.synedor.common.resources/values-pt/strings.commonMain.cvr", 313, 39),
        ResourceItem(setOf(), "composeResources/com.synedor.common.resources/values/strings.commonMain.cvr", 225, 31),
      ))
    }

public val com.synedor.common.resources.StringAccessor.old_pin: StringResource
  get() = Resource_values_old_pinString

/**
 * Although this is declared last, nothing depends on declaration order, because a lazy delegate is
 * evaluated only when its accessor is read.
 */
private val Resource_values_reenter_pinString: StringResource by lazy {
      StringResource("string:reenter_pin", "reenter_pin", setOf(
        ResourceItem(setOf(LanguageQualifier("ko")), "composeResources/com.synedor.common.resources/values-ko/strings.commonMain.cvr", 381, 59),
        ResourceItem(setOf(LanguageQualifier("pt")), "composeResources/com.synedor.common.resources/values-pt/strings.commonMain.cvr", 353, 67),
        ResourceItem(setOf(), "composeResources/com.synedor.common.resources/values/strings.commonMain.cvr", 257, 55),
      ))
    }

public val com.synedor.common.resources.StringAccessor.reenter_pin: StringResource
  get() = Resource_values_reenter_pinString
