/*
 * Serves as the program entry point. A first argument of sv or signView opens the Swing SignView
 * with the third argument as the output path; anything else goes to picocli, which runs sign or,
 * without a subcommand, prints usage.
 */
package br.com.belnevio.topaz.signer;

import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "topaz-signer", subcommands = {
        CommandLine.HelpCommand.class, Sign.class
})
public class TopazSigner implements Callable<Void> {

    public static void main(String[] args) {
		switch (args.length > 0 ? args[0] : "") {
			case "sv":
			case "signView":
				// Needs at least three arguments; the second one is never read.
				new SignView (args[2]);
				break;

			default: {
				final CommandLine cmd = new CommandLine(new TopazSigner());

				cmd.parseWithHandlers(
					new CommandLine.RunLast().andExit(0),
					new ExceptionHandler(),
					args);
					
				break;
			}
		}
    }
    
    @Override
    public Void call() throws Exception {
        new CommandLine(new TopazSigner()).usage(System.out);
        return null;
    }
}
