package chat.allay.core

/**
 * An error the API returned, carried as [apiError]; its message is the exception's message.
 */
class ApiErrorException(val apiError: ApiError) : Exception(apiError.message)
