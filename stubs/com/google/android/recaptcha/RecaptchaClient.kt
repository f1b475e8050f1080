// Stand-in for the reCAPTCHA client type that IdentificationScreen declares a field of; no registry
// serves it and nothing calls it, so only the type is here.
package com.google.android.recaptcha

interface RecaptchaClient
