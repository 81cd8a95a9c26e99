/*
 * Command-line entry point that passes its arguments unchanged to JobSequence.run.
 */
package com.seldevia.server.impl.method.jobSequence;

public class DmRunDependentJobs {
    private DmRunDependentJobs() {}
    public static void main(String[] args) throws Exception {
        JobSequence.run(args);
    }
}
