/*
 * Turns a picocli execution failure caused by TopazSignerException into a stack trace, a log entry
 * and an exit with that exception's code; other failures go to throwOrExit.
 */
package br.com.belnevio.topaz.signer;

import java.util.List;

import org.tinylog.Logger;

import picocli.CommandLine;

public class ExceptionHandler extends CommandLine.DefaultExceptionHandler<List<Object>> {
    
    @Override
    public List<Object> handleExecutionException(CommandLine.ExecutionException ex, CommandLine.ParseResult parseResult) {
        if (ex.getCause() instanceof TopazSignerException) {
            final TopazSignerException signerEx = (TopazSignerException) ex.getCause();
            signerEx.printStackTrace(err());
            Logger.error(signerEx);
            exit(signerEx.getCode().getValue());
        }

        return throwOrExit(ex);
    }
}
