#!/bin/bash
# Makes the AAR libraries that Maven resolved usable and builds the app's resources:
# unpacks each AAR's classes into target/classes (test-only ones into target/test-classes),
# then runs Debian's aapt over the app's res (first, so it overrides) and the libraries' res,
# writing R.java into target/generated-sources/r and the resource apk Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar
res=""
packages=""
for aar in $T/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$T/aar/$name
	rm -rf "$dir"
	mkdir -p "$dir"
	unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" || [ $? -eq 11 ]
	dest=$T/classes
	case $name in androidx.test*) dest=$T/test-classes ;; esac
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && { unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; }
	done
	if [ "$dest" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
		res="$res -S $dir/res"
		packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
	fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -F $T/resources.ap_ \
	-M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}"
