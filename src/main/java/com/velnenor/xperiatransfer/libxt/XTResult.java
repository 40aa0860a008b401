package com.velnenor.xperiatransfer.libxt;

public enum XTResult {
	
	// All OK
    Success,
	
	// Unknown error
    Error,
	
	// The file that was specified could not be found
    FileNotFound,
	
	// Failed to write output file
	FileOutputError,
	
	UnsupportedOperation,
	
	NotImplemented,
	
	// The session was canceled
	SessionCanceled,
	
	BadParameter,
	
    UnknownContent,
	
    SetupIncomplete,
	
    SessionMismatch,
	
    NOP,

    StateMismatch,

    NotFound,

    InsufficientParameter,

	// Failed to read input file
    FileInputError,

    // Decryption failed
    DecryptionFailed,
	
	// The data was not in a correct format or the format was unrecognized
	UnrecognizedData,
	
	// The encryption parameter used is not supported
	UnsupportedEncryptionParameter,
	
	// An invalid encryption parameter was provided
	BadEncryptionParameter;
	
	/**
	 * The codes are 0 for Success and -1 to -19 in declaration order; any other value, including a
	 * positive one, becomes Error. These numbers must stay in step with the codes that XT returns.
	 */
	public static XTResult fromInt(int enumInt)
	{
		switch (enumInt) {
			case 0:
				return Success;
			case -1:
				return Error;
			case -2:
				return FileNotFound;
			case -3:
				return FileOutputError;
			case -4:
				return UnsupportedOperation;
			case -5:
				return NotImplemented;
			case -6:
				return SessionCanceled;
			case -7:
				return BadParameter;
			case -8:
				return UnknownContent;
			case -9:
				return SetupIncomplete;
			case -10:
				return SessionMismatch;
			case -11:
				return NOP;
			case -12:
				return StateMismatch;
			case -13:
				return NotFound;
			case -14:
				return InsufficientParameter;
			case -15:
				return FileInputError;
			case -16:
				return DecryptionFailed;
			case -17:
				return UnrecognizedData;
			case -18:
				return UnsupportedEncryptionParameter;
			case -19:
				return BadEncryptionParameter;
			default:
				return Error;
		}
	}
}
