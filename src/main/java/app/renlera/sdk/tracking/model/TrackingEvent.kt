package app.renlera.sdk.tracking.model
