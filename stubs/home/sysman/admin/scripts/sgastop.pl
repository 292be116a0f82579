# Stand-in for the script that stops the console's collector process of a database:
#   perl sgastop.pl stop <sid> <host> <listenerPort> <emdRoot>
# The stand-in runs no collector, so it only logs the call to <home>/stub.log.
use strict;
use File::Basename;
use Cwd qw(abs_path);

my $home = dirname(dirname(dirname(dirname(abs_path($0)))));
open(my $log, '>>', "$home/stub.log") or die "$home/stub.log: $!\n";
print $log "sgastop.pl @ARGV\n";
close($log);
