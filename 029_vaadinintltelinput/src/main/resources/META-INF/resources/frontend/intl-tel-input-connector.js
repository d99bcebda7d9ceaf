// Connects IntlTelInputField to the intl-tel-input library: the field's <input> becomes a phone
// number input, and each change is reported to the server as an `iti-change` event.
import intlTelInput from 'intl-tel-input';
import * as locales from 'intl-tel-input/locale';
import 'intl-tel-input/styles';

// The server sends only the options that differ from the library's defaults, plus languageCode
// (not a library option) and customPlaceholder as the source of a JS function.
function toItiOptions(options) {
  const { languageCode, customPlaceholder, ...itiOptions } = options || {};
  itiOptions.loadUtils = () => import('intl-tel-input/utils');
  if (languageCode) {
    itiOptions.countryNameLocale = languageCode;
    if (locales[languageCode]) {
      itiOptions.uiTranslations = locales[languageCode];
    }
  }
  if (customPlaceholder) {
    itiOptions.customPlaceholder = new Function(`return (${customPlaceholder});`)();
  }
  return itiOptions;
}

function destroyIntlTelInput(input) {
  const iti = input && intlTelInput.getInstance(input);
  if (iti) {
    iti.destroy();
  }
  if (input && input.__itiListener) {
    input.removeEventListener('change', input.__itiListener);
    input.removeEventListener('countrychange', input.__itiListener);
    delete input.__itiListener;
  }
}

function initIntlTelInput(input, options) {
  // Called again by refreshComponent with new options: the old instance goes first.
  destroyIntlTelInput(input);
  const iti = intlTelInput(input, toItiOptions(options));
  const listener = () => {
    const country = iti.getSelectedCountry();
    const isValid = iti.isValidNumber() === true;
    input.dispatchEvent(
      new CustomEvent('iti-change', {
        detail: {
          number: iti.getNumber(),
          isValid,
          errorCode: isValid ? null : iti.getValidationError(),
          countryIso2: country ? country.iso2 : null,
          dialCode: country ? country.dialCode : null
        }
      })
    );
  };
  input.__itiListener = listener;
  input.addEventListener('change', listener);
  input.addEventListener('countrychange', listener);
}

window.Vaadin = window.Vaadin || {};
window.Vaadin.intlTelInputConnector = { initIntlTelInput, destroyIntlTelInput };
